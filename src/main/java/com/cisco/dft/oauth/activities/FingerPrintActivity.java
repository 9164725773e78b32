/*
 * Shows a screen where the user turns fingerprint login on or off, then opens the next screen. The
 * layout and views are looked up by name in the host app's package through GetIds. On OK, the
 * checkbox state sets the passcode flags through PassCodeUtils and is saved under "fp" through
 * AuthPreferences. Then the activity class passed in the launching intent's "nextActivity" extra
 * is started.
 */
package com.cisco.dft.oauth.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.cisco.dft.oauth.passcode.PassCodeUtils;
import com.cisco.dft.oauth.utils.AuthPreferences;
import com.cisco.dft.oauth.utils.GetIds;

import java.util.List;

public class FingerPrintActivity extends Activity{

	private String pacName; 
	private Class<?> nextActivity = null;
	private Context mCtx;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		pacName = this.getPackageName();         
		mCtx = getApplicationContext();
		// The ids are resolved by name at runtime, so the host app must provide the layout
		// "fingerprintscreen" and the views "id_switch_fp" and "id_btn_ok".
		int layoutDlg = GetIds.getResourseIdByName(this.getPackageName(), "layout", "fingerprintscreen");
		setContentView(layoutDlg);
		
		Bundle bundle = getIntent().getExtras();
		// The caller must send extras holding a Class under "nextActivity": getExtras returns null
		// when no extras were sent.
		nextActivity = (Class<?>) bundle.get("nextActivity");
		
		final CheckBox cb = (CheckBox) findViewById(GetIds.getResourseIdByName(
				pacName, "id", "id_switch_fp"));
		
		Button btnOk = (Button) findViewById(GetIds.getResourseIdByName(
						pacName, "id", "id_btn_ok"));
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isFpEnabled = cb.isChecked();
				
				//true for disable passcode
				if (isFpEnabled){
					PassCodeUtils.enablePasscode(mCtx, false,"Login");
				} else {
					// With fingerprint off, the passcode is enabled and the first-time multi-user
					// flag is cleared; the second enable call runs only when a passcode is already
					// configured.
					PassCodeUtils.enablePasscode(mCtx, true, "Login1");
					//reset flags
					PassCodeUtils.setFirstTimeMultiUserFlag(mCtx, false);
					
					if (PassCodeUtils.isPassCodeConfigured(mCtx))
					PassCodeUtils.enablePasscode(mCtx, true,"Login2");
				}
				
				// The choice is saved after the passcode flags are set, so both reflect the same
				// checkbox state.
				AuthPreferences.saveKeyInfo(mCtx, "fp", isFpEnabled);
				
				Intent intent = new Intent(FingerPrintActivity.this, nextActivity);
				
				startNextActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * Checks with queryIntentActivities that at least one activity resolves before starting it.
	 * When none resolves, only a toast is shown here, and the caller's own finish still closes
	 * this screen.
	 */
	private void startNextActivity(Intent intent) {
		PackageManager packageManager = getPackageManager();  
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);    
		boolean isIntentSafe = activities.size() > 0;  
		  
		if (isIntentSafe) {
			startActivity(intent);
			finish();
		} else {
			Toast.makeText(mCtx, "Activity Not Found", Toast.LENGTH_SHORT).show();
		}
		
	}
}
