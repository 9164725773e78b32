/*
 * Runs the passcode screen: a hidden EditText collects digits, and four ImageViews are shaded gray
 * for each digit typed. Every text change goes through afterTextChanged, which repaints the slots
 * and calls validatePassCode once four characters are present. A first-time user enters a code
 * twice; a match is stored through PassCodeUtils, the first-time flag is cleared, and the screen
 * finishes with a true result. A returning user is checked against the stored code. The
 * forgot-passcode link logs out and restarts the launcher activity instead.
 */
package com.cisco.dft.oauth.passcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cisco.dft.oauth.activities.R;
import com.cisco.dft.oauth.utils.AuthUtils;
import com.cisco.dft.oauth.utils.GetIds;

/**
 * The activity is its own text watcher, touch listener and click listener: touches come only from
 * the four slot images, and clicks only from the forgot-passcode link.
 */
public class Passcode extends Activity implements TextWatcher, View.OnTouchListener, View.OnClickListener {

    /**
     * Starts as true but is always replaced in getExtras, and again from saved state on restore.
     */
    private boolean mIsFirstTimeUser = true;
    private ImageView mImageViewOne;
    private ImageView mImageViewTwo;
    private ImageView mImageViewThree;
    private ImageView mImageViewFour;
    private TextView mTextViewHeader;
    private TextView mTextViewForgotPasscode;
    private EditText mPassCodeEditText;
    /**
     * Passed as the enter and exit arguments to overridePendingTransition when the result is
     * returned.
     */
    private int mEnterAnimation;
    private int mExitAnimation;
    /**
     * Gray marks a slot that holds a digit; white marks an empty slot.
     */
    private int mDrawableWhite;
    private int mDrawableGray;
    /**
     * Array order sets slot order, and its length of 4 is the passcode length used in every length
     * check.
     */
    private ImageView[] imageViews = new ImageView[4];
    /**
     * During setup, empty means the first entry is still awaited; otherwise it holds that first
     * entry until the confirmation is compared.
     */
    private String savedPassCode = "";
    private String confirmedPassCode = "";
    private String mPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPackageName = getPackageName();
        // Layout, view and animation ids are looked up by name against the host app's package, not
        // through this library's R class.
        setContentView(GetIds.getResourseIdByName(mPackageName, "layout", "layout_passcode"));
        bindViews();
        getExtras();
        initListeners();
    }

    /**
     * Binds views layouts.
     *
     */
    private void bindViews() {
        mTextViewHeader = (TextView) findViewById(GetIds.getResourseIdByName(mPackageName, "id", "id_textview_head"));
        mImageViewOne = (ImageView) findViewById(GetIds.getResourseIdByName(mPackageName, "id",
                "id_imageview_one"));
        mImageViewTwo = (ImageView) findViewById(GetIds.getResourseIdByName(mPackageName, "id",
                "id_imageview_two"));
        mImageViewThree = (ImageView) findViewById(GetIds.getResourseIdByName(mPackageName, "id",
                "id_imageview_three"));
        mImageViewFour = (ImageView) findViewById(GetIds.getResourseIdByName(mPackageName, "id",
                "id_imageview_four"));
        mTextViewForgotPasscode = (TextView) findViewById(GetIds.getResourseIdByName(mPackageName, "id",
                "id_textview_forgot_passcode"));
        mPassCodeEditText = (EditText) findViewById(GetIds.getResourseIdByName(mPackageName, "id",
                "id_edittext_focus"));
        mEnterAnimation = GetIds.getResourseIdByName(mPackageName, "anim", "screen_hide_to_bottom");
        mExitAnimation = GetIds.getResourseIdByName(mPackageName, "anim", "screen_appear_from_top");
        mDrawableGray = R.drawable.edittext_round_gray;
        mDrawableWhite = R.drawable.edittext_round_white;
        imageViews[0] = mImageViewOne;
        imageViews[1] = mImageViewTwo;
        imageViews[2] = mImageViewThree;
        imageViews[3] = mImageViewFour;

    }

    /**
     * Reads the first-time user flag and sets up the header and the forgot passcode link.
     */
    private void getExtras() {
        // The first-time flag comes from PassCodeUtils, not from the launching Intent's extras.
        mIsFirstTimeUser = PassCodeUtils.getFirstTimeUserFlag(Passcode.this);
        if (mIsFirstTimeUser) {
            mTextViewHeader.setText("For security purposes, set your passcode");
            mTextViewForgotPasscode.setVisibility(View.GONE);
        } else {
            mTextViewHeader.setText("Enter your passcode");
            mTextViewForgotPasscode.setVisibility(View.VISIBLE);
        }
    }

    private void initListeners() {
        mPassCodeEditText.addTextChangedListener(this);
        mImageViewOne.setOnTouchListener(this);
        mImageViewTwo.setOnTouchListener(this);
        mImageViewThree.setOnTouchListener(this);
        mImageViewFour.setOnTouchListener(this);
        mTextViewForgotPasscode.setOnClickListener(this);
    }

    private void clearEdit() {
        // Setting empty text calls afterTextChanged again with a length of 0, which repaints every
        // slot white and skips validation, so the recursion stops there.
        mPassCodeEditText.setText("");
        fillPassCodeColors("");
    }

    /**
     * Fill color for entered pass code.
     */
    private void fillPassCodeColors(String passCode) {
        // For "12", slots 0 and 1 turn gray and slots 2 and 3 turn white; a string longer than
        // four shades all four slots gray.
        int length = passCode.length();
        for (int i = 0; i < imageViews.length; i++) {
            if (i < length) {
                imageViews[i].setBackgroundResource(mDrawableGray);
            } else {
                imageViews[i].setBackgroundResource(mDrawableWhite);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing first and then opening the home screen keeps back from revealing the screen
        // this one covers.
        finish();
        showHome();
    }

    private void showHome() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * Returns the passcode match result to the caller and closes this screen.
     *
     */
    private void setResult(boolean isPasscodeMatched) {
        Intent intent = new Intent();
        // The caller reads the outcome under this extra key; this class only ever passes true.
        intent.putExtra("Passcode Match Flag", isPasscodeMatched);
        setResult(Activity.RESULT_OK, intent);
        // The transition is set after the result and before finish, so it applies to this screen's
        // exit.
        overridePendingTransition(mEnterAnimation, mExitAnimation);
        finish();
    }

    /**
     * Logs out and restarts the application's launcher activity.
     */
    private void showApplicationLauncherActivity() {
        Context context = getApplicationContext();
        AuthUtils.doLogOut(context);
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        // Clearing the task removes every activity on the stack, so after logout the app restarts
        // from its launcher alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("flag", mIsFirstTimeUser);
        bundle.putString("textviewheader", mTextViewHeader.getText().toString());
        // Only a pending first entry is stored; the restore path treats a missing value as nothing
        // to replay.
        if (savedPassCode.length() != 0) {
            bundle.putString("code", savedPassCode);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            String val = savedInstanceState.getString("code");
            mIsFirstTimeUser = savedInstanceState.getBoolean("flag");
            String headerText = savedInstanceState.getString("textviewheader");
            mTextViewHeader.setText(headerText);
            if ((val != null) && (0 < val.length())) {
                fillPassCodeColors(val);
                // Replaying a four-digit first entry makes validatePassCode see an empty
                // savedPassCode after re-creation, so the entry is stored again and the "Re-enter"
                // prompt replaces the restored header.
                if (val.length() == imageViews.length) {
                    validatePassCode(val);
                }
            }
        }
    }

    /**
     * Authenticate the user
     *
     */
    private void validatePassCode(String enteredPassCode) {
        if (mIsFirstTimeUser) {
            // The empty savedPassCode marks the first of two entries: entering "1234" stores it
            // and clears the field; entering "1234" again matches and saves, while "1243" resets
            // both fields.
            if (savedPassCode.length() == 0) {
                savedPassCode = enteredPassCode;
                mTextViewHeader.setText("Re-enter your passcode");
                clearEdit();
            } else {
                confirmedPassCode = enteredPassCode;
                // The comparison ignores case, here and against the stored code.
                if (savedPassCode.equalsIgnoreCase(confirmedPassCode)) {
                    savePassCodeInfo(confirmedPassCode);
                } else {
                    // Clearing both fields makes the next four characters count as a new first
                    // entry.
                    savedPassCode = "";
                    confirmedPassCode = "";
                    mTextViewHeader.setText("Passcode did not match. Please try again.");
                    clearEdit();
                }
            }
        } else {
            String storedPassCode = PassCodeUtils.getPassCode(Passcode.this);
            if (enteredPassCode.equalsIgnoreCase(storedPassCode)) {
                setResult(true);
            } else {
                /**
                 * Passcode did not match, show error.
                 */
                mTextViewHeader.setText("Invalid Passcode. Please try again.");
                clearEdit();
            }
        }
    }

    /**
     * Saves the passcode and clears the first-time user flag.
     */
    private void savePassCodeInfo(String enteredPassCode) {
        PassCodeUtils.savePassCode(this, enteredPassCode);
        PassCodeUtils.setFirstTimeUserFlag(this, false);
        setResult(true);
    }

    /**
     * After passcode is entered, fill color, validate if length is 4
     */
    public void afterTextChanged(Editable passCodeEditable) {
        fillPassCodeColors(passCodeEditable.toString());
        // Validation runs only when the length is exactly 4, so fewer characters only repaint the
        // slots.
        if (passCodeEditable.toString().length() == imageViews.length) {
            validatePassCode(passCodeEditable.toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Calling performClick on ACTION_UP keeps the click contract for custom touch
                // handling.
                v.performClick();
                break;

            default:
                break;
        }
        mPassCodeEditText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Returning false leaves the event unconsumed, after focusing the hidden field and asking
        // for the keyboard.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refocusing on every resume brings the keyboard back when the screen returns to the
        // foreground.
        mPassCodeEditText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onClick(View v) {
        dismissKeyboard();
        showApplicationLauncherActivity();
    }

    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard, so it hides only if it is showing.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

}
