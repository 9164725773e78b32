/*
 * Runs the sign-in screen for every authentication mode that AuthConstants selects at startup: an
 * OAM web page or native form, and the client_credentials, password, authorization_code and
 * implicit grants. The web flows first check that the auth URL can be reached, then load it in a
 * WebView and watch for the redirect to REDIRECT_URI. From that redirect they take either an
 * authorization code, which is exchanged on a worker thread, or an access token from the URL
 * fragment. Native flows validate the form and send credentials through AuthAsyncRequest or
 * AuthConnection. Results come back through the listener callbacks, where the static
 * CURRENT_REQ_CODE tells which request finished. Stored logins then go through showNext to a
 * fingerprint step or the next activity, and failures go through sendErrorMessage.
 */
package com.cisco.dft.oauth.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.dft.oauth.asyncrequests.AuthAsyncRequest;
import com.cisco.dft.oauth.connections.AuthConnection;
import com.cisco.dft.oauth.connections.ConnectionUtils;
import com.cisco.dft.oauth.database.DataHelper;
import com.cisco.dft.oauth.entities.AuthResponse;
import com.cisco.dft.oauth.entities.EntityAuth;
import com.cisco.dft.oauth.entities.EntityCredentials;
import com.cisco.dft.oauth.fingerprint.FingerPrintUtils;
import com.cisco.dft.oauth.listeners.AuthResponseListener;
import com.cisco.dft.oauth.listeners.NetWorkListener;
import com.cisco.dft.oauth.passcode.PassCodeUtils;
import com.cisco.dft.oauth.utils.AuthConstants;
import com.cisco.dft.oauth.utils.AuthPreferences;
import com.cisco.dft.oauth.utils.AuthUtils;
import com.cisco.dft.oauth.utils.GetIds;
import com.cisco.dft.oauth.utils.Validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One activity hosts every login mode and is its own listener for the remember switch, clicks,
 * auth results, dialog cancel and network events, so what each callback does depends on the mode
 * and request code onCreate set up.
 */
@SuppressLint("SetJavaScriptEnabled")
public class LoginActivity extends Activity 
					implements CompoundButton.OnCheckedChangeListener,View.OnClickListener,AuthResponseListener,DialogInterface.OnCancelListener,NetWorkListener{
	
	private Switch mRemberUser;
	private TextView mForgotPassword;
	private Button mSignIn ;
	private EditText mUserName;
	private EditText mPassword;
	private Context mCtx;
	private boolean rememberFlag = false;
	private ProgressDialog mProgressDialog;
	private Class<?> nextActivity = null;
	private Class<?> errorActivity = null;
	private String pacName;
	private WebView mWebview;
	private ImageView mSplashScreen;
	private ProgressBar mProgressBar;
	/**
	 * Tag for the request in flight, static so it is shared across instances; it is set before
	 * each AuthAsyncRequest and read in onSuccess and onFailure to tell a reachability check from
	 * a token result, and the web clients reset it to -1 on every page finish.
	 */
	private static  int CURRENT_REQ_CODE = -1;
	/**
	 * Gate for the web-flow handlers: a flow sets it to 0, and tokens increments it, so the
	 * implicit handler persists a token at most once per flow start.
	 */
	private static int isStart = -1;
	private Handler mHandler;
	/**
	 * Access token parsed from the implicit redirect; while it is empty, tokens and
	 * storeCookieValuesforOAM persist nothing.
	 */
	private String mToken = "";
	/**
	 * Token lifetime in seconds, taken from the expires_in parameter of the implicit redirect.
	 */
	private int expirationTime = 0;
	/**
	 * ObSSOCookie value read from the WebView cookie jar; it is empty until a page sets it and can
	 * become null when the cookie string lacks that name.
	 */
	private String mObSSOCookie = "";
	private String userName;
	/**
	 * Result code handed back by showHome when back is pressed.
	 */
	int RESULT_CLOSE_ALL = 100;
	/**
	 * Hosts the login web view may browse inside; links to any other host are sent to an external
	 * browser.
	 */
	private List<String> mDomainsList;
	private TextView mAppTitle;
	/**
	 * Auth URL held while the reachability check runs; onSuccess loads it once the check passes.
	 */
	private String url;
	/**
	 * Static network flag: registerNetWorkListener sets it true and onNoNetWork sets it false;
	 * while it is false, sendErrorMessage reports every error as no network.
	 */
	public static boolean isConnected = false;
	private Dialog mDialogChek;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle); 
		// getActionBar exists only from API 11, so older devices skip hiding it.
		if (Build.VERSION.SDK_INT >= 11) {
		    ActionBar ab = getActionBar();
		    if (ab != null) ab.hide();
		}
		mCtx = getApplicationContext();
		pacName = this.getPackageName();
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		// Must run before AUTHENTICATION_TYPE, LOGIN_VIEW_TYPE and GRANT_TYPE are read below.
		AuthConstants.initializeEnvironmentVariables(mCtx);
		
	
		// OAM takes precedence over GRANT_TYPE; LOGIN_VIEW_TYPE then chooses the web page or the
		// native form.
		if(AuthConstants.AUTHENTICATION_TYPE.equalsIgnoreCase("oam")){
			CURRENT_REQ_CODE = AuthConstants.REQUEST_LOGIN_OAM;
			if(AuthConstants.LOGIN_VIEW_TYPE.equalsIgnoreCase("web")){
				doOAMWebLogin();
			}else{
				doNativeLogin();
			}
		}else{
			// A grant type that matches no case sets no layout and leaves CURRENT_REQ_CODE at its
			// previous value.
			switch (AuthConstants.GRANT_TYPE) {
				case "client_credentials":
					CURRENT_REQ_CODE = AuthConstants.REQUEST_CLIENT_CREDENTIALS;
					doClientCredentialsLogin();
				break;
				
				case "password":
						CURRENT_REQ_CODE = AuthConstants.REQUEST_LOGIN_ROC;
						doNativeLogin();
				break;
						
				case "authorization_code":	
						CURRENT_REQ_CODE = AuthConstants.REQUEST_LOGIN_AUTHORIZATION;
						doAuthorizationCodeLogin();
				break;
				
				case "implicit":	
					isStart = -1;
					CURRENT_REQ_CODE = AuthConstants.REQUEST_LOGIN_IMPLICIT;
					doImplicitLogin();
				}
	      
		}
	} 
	
	private void doOAMWebLogin(){
		// The layout and view ids are looked up by name at run time through GetIds, using the host
		// package name.
		int layoutId = GetIds.getResourseIdByName(this.getPackageName(), "layout", "loginauth");
		setContentView(layoutId);
		mCtx = getApplicationContext();
		isStart = 0;
		expirationTime = 0;
		// This handler acts only while isStart is still 0; storeCookieValuesforOAM itself does not
		// advance the gate.
		mHandler = new Handler(new Handler.Callback() { 
			
		@Override 
			public boolean handleMessage(Message msg) {  
				if(isStart == 0){
				 	storeCookieValuesforOAM();
				}
				return true; 
			} 
		}); 
		
		int webId = GetIds.getResourseIdByName(this.getPackageName(), "id", "webViewLogin");
		int splashId = GetIds.getResourseIdByName(this.getPackageName(), "id",
				"splash");
		int progressId = GetIds.getResourseIdByName(this.getPackageName(), "id",
				"progressBar");
		
		mWebview = (WebView) findViewById(webId);
		mSplashScreen = (ImageView) findViewById(splashId);
		mProgressBar = (ProgressBar) findViewById(progressId);
		mSplashScreen.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mWebview.setVisibility(View.INVISIBLE);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setDomStorageEnabled(true);
		mWebview.setWebViewClient(new WebViewClient() { 
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			public void onPageFinished(WebView view, String url) {
				   
				 	// The cookie header for the finished page, in the form "a=1; b=2", or null
				 	// when the page set none.
				 	String cookies = CookieManager.getInstance().getCookie(url);   
				 	// A login counts as done only when the authorization cookie says loggedIn and
				 	// the finished page is the authentication URL itself.
				 	if(cookies != null && 
				 					cookies.contains("authorization=loggedIn")  
				 					&& url.contains(AuthConstants.AUTHENTICATION_URL)){
					 			String cookie = ConnectionUtils.getCookieValueByName(cookies, "ObSSOCookie=");
					 			if(cookie != null){
					 				mObSSOCookie = cookie;
					 			}
					 		showNext();
				 	} 
				 	mWebview.setVisibility(View.VISIBLE);
				 	hideProgressView();
					// The value "loggedoutcontinue" marks a signed-out session and is never
					// stored; a stored cookie with a new row ends this activity.
					if(mObSSOCookie.length() > 0 && !mObSSOCookie.equals("loggedoutcontinue") ){
						DataHelper db = new DataHelper(LoginActivity.this.mCtx);
						long rowID = db.setCookie(mObSSOCookie);
						db.close();
						if(rowID > 0){
							LoginActivity.this.finish();
						}
					}
					view.clearCache(true);  
		       }   
	    });  
		
		// Clearing all cookies before the first load means the loggedIn check above can only see
		// cookies set during this sign-in.
		CookieSyncManager.createInstance(getApplicationContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		mWebview.loadUrl(AuthConstants.AUTHENTICATION_URL);
	}
	
	private void doClientCredentialsLogin(){
		// The check repeats the code onCreate just set, so a request is sent only in
		// client-credentials mode; the result arrives in onSuccess or onFailure.
		if(CURRENT_REQ_CODE  == AuthConstants.REQUEST_CLIENT_CREDENTIALS){
			AuthAsyncRequest request = new AuthAsyncRequest(this,mCtx,AuthConstants.REQUEST_CLIENT_CREDENTIALS);
			request.startResult();
		}
		
	}
	private void registerNetWorkListener(){
		AuthConnection con = new AuthConnection();
		// Passes this activity as the NetWorkListener; isConnected is then set true at once, and
		// onNoNetWork can turn it false later.
		con.checkConnection(mCtx, this);
		isConnected = true;
		
	}
	
	private void doAuthorizationCodeLogin(){
		
		registerNetWorkListener();
		
		setContentView(GetIds.getResourseIdByName(pacName, "layout", "loginauth"));
		
		SharedPreferences pref =  AuthPreferences.getInstance(mCtx);
		// A stored logged-out flag forces a full logout before the sign-in page is shown.
		boolean isLoggedOut = pref.getBoolean("ISLOGGEDOUT", false);
		if(isLoggedOut){
			AuthUtils.doLogOut(mCtx);
		}
	
		mWebview = (WebView) findViewById(GetIds.getResourseIdByName(pacName, "id", "webViewLogin"));
		mSplashScreen = (ImageView) findViewById(GetIds.getResourseIdByName(pacName, "id", "splash"));
		mProgressBar = (ProgressBar) findViewById(GetIds.getResourseIdByName(pacName, "id", "progressBar"));
		mSplashScreen.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mWebview.setVisibility(View.INVISIBLE);
		// The tag records whether the redirect has been intercepted; onPageFinished shows the web
		// view only while the tag is still firstTimeLoad.
		mWebview.setTag("firstTimeLoad");
		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
        mDomainsList = new ArrayList<String>();
        mDomainsList.add("login.corp.example");
        mDomainsList.add("login-test.corp.example");
        
		String authUrl = ConnectionUtils.getAuthURLbyGrantType();
	    mWebview.setWebViewClient(new WebViewClient() {  
	    	// Per-client guard that stops the redirect page from being handled twice while a code
	    	// exchange is running or after it succeeds.
	    	boolean isFirstTime = false;
			public boolean shouldOverrideUrlLoading(WebView view, String url) {  
		    	// A redirect carrying "error" logs the user out and restarts this activity, so the
		    	// whole flow runs again.
		    	if(url.contains(AuthConstants.REDIRECT_URI) && url.contains("error")){
		    		AuthUtils.doLogOut(getApplicationContext());
		    		startLogin();
		    		return true;
		    	}else if(url.contains(AuthConstants.REDIRECT_URI)){
					mWebview.setBackgroundColor(Color.TRANSPARENT);
					mWebview.setVisibility(View.GONE);
					mWebview.setTag("overrideUrl");
	        	}else{
	        		// Hosts outside the sign-on domains open in the external browser
	        		if(!doesExistInDomainsList(url)){
	        			Uri uri = Uri.parse(url);
	        			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		   			    startActivity(intent);
		   			    return true;
		   			}
	        	}
				return false; 
			}
				
			public void onPageFinished(WebView view, String url) {
			
				CURRENT_REQ_CODE = -1;
				// Pages whose URL contains "login" are the sign-in form: they get a white
				// background and the splash is hidden.
				if(url.toLowerCase(Locale.US).contains("login")){
					mWebview.setBackgroundColor(Color.WHITE);
					hideProgressView();
				}else{
					if(AuthUtils.isSingleSignOnEnabled()){
						hideProgressView();
					}
					mWebview.setBackgroundColor(Color.TRANSPARENT);
				}
				String cookies = CookieManager.getInstance().getCookie(url);   
				// This holds whenever the cookie string lacks "loggedoutcontinue", even without
				// the loggedIn marker.
				if(cookies != null && 
					(cookies.contains("authorization=loggedIn")   
					 || !cookies.contains("loggedoutcontinue"))){
					mWebview.setVisibility(View.GONE);
					String cookie = ConnectionUtils.getCookieValueByName(cookies, "ObSSOCookie=");
					if(!AuthUtils.isNullOrEmpty(cookie) && !cookie.equals("loggedoutcontinue")){
						
					}
					// The value is stored even when null or empty; onSuccess falls back to the
					// cookie saved in the database in that case.
					mObSSOCookie = cookie;
				}
				if(!isFirstTime){
					if(mWebview.getTag().toString().equalsIgnoreCase("firstTimeLoad")){
						mWebview.setVisibility(View.VISIBLE);
					}
					// The code is read only from a URL that starts with the redirect URI, while
					// shouldOverrideUrlLoading matches it anywhere in the URL.
					if(url.trim().startsWith(AuthConstants.REDIRECT_URI)){
						if(url.indexOf("code=") != -1){
							Uri uri = Uri.parse(url);
							// For example, a redirect of REDIRECT_URI?code=abc&state=x gives
							// authCode "abc".
							String authCode = uri.getQueryParameter("code");
							if (authCode != null && authCode.length() > 0){
								// Held while the code is exchanged, so a repeated page finish does not send it again
								isFirstTime = true;
								// The token exchange is a network call, so it runs on a worker
								// thread, and its result is applied back on the UI thread.
								new Thread(new Runnable() {
									public void run() {
										final EntityAuth response = getTokensUsingAuthCode(authCode);
										runOnUiThread(new Runnable() {
											public void run() {
												// The guard is cleared first and set again only for
												// a non-empty token, so after a failed exchange a
												// later redirect can try again.
												isFirstTime = false;
												if (response.responseId == AuthConstants.RESPONSE_SUCCESS && response.accessToken != null) {
													if (!"".equals(response.accessToken)) {
														isFirstTime = true;
													} 
													onSuccess(response);
												} else if (url.indexOf("error=") != -1) {
													view.setVisibility(View.INVISIBLE);
													LoginActivity.this.finish();
												} else {
													sendErrorMessage(response.responseId, response.errorDescription);
												}
											}
										});
									}
								}).start();
							}
						}else if(url.contains(AuthConstants.REDIRECT_URI) && url.contains("error")){
						}else{
							// A redirect with neither a code nor an error is reported as an
							// unreachable host.
							sendErrorMessage(AuthConstants.RESULT_HOST_NOT_REACHABLE, "HostNotReachable");
						}
					}
				}
			}
		});
	    
	    // With no network the error is sent at once; otherwise the page loads only after the
	    // reachability check succeeds in onSuccess.
	    if(!AuthUtils.isNetworkAvailable(mCtx)){
	    	sendErrorMessage(AuthConstants.RESULT_NO_NETWORK, "NoInterentConnection");
	    }else{
	    	url = authUrl;
	    	checkConnectionStatus(authUrl);
	    }
	}
	
	// Checks that the auth URL is reachable; onSuccess then loads it into the web view
	private void checkConnectionStatus(String url){
		// Set before the request so that onSuccess loads the page and onFailure reports an
		// unreachable host, instead of treating the result as a token.
		CURRENT_REQ_CODE = AuthConstants.REQUEST_CONNECTION_STATUS;
		AuthAsyncRequest req = new AuthAsyncRequest(LoginActivity.this,mCtx,AuthConstants.REQUEST_CONNECTION_STATUS,url);
		req.startResult();
	}
	
	public void startLogin(){
		// Finishes and relaunches with the same intent, so onCreate runs the chosen flow again
		// from the start.
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}
	
	private void sendErrorMessage(int resultcode, String errormsg){
		
		boolean isNetwork = AuthUtils.isNetworkAvailable(mCtx);
	
		// With no network, the given code and message are replaced by the no-network result
		// whatever the caller passed.
		if(!isConnected || !isNetwork){
			resultcode = AuthConstants.RESULT_NO_NETWORK;
			errormsg = "NoInterentConnection";
		}
		
		// An errorActivity class in the extras takes precedence; otherwise the error is returned
		// to the calling activity through setResult, using the result code as the activity result.
		Bundle bundle = getIntent().getExtras();
		ComponentName compName = this.getCallingActivity();
		if(bundle != null && bundle.get("errorActivity") != null){
			errorActivity = (Class<?>)bundle.get("errorActivity");
		}
		// Without an error activity and without a caller waiting for a result, a toast is the only
		// sign of the error.
		if(compName == null  && errorActivity == null){
			Toast.makeText(mCtx, "Error Activity Not Found, Refer iWE documentation for implementation", Toast.LENGTH_SHORT).show();
		}else{
			if(errorActivity != null){
				Intent intent = new Intent(this,errorActivity);
				intent.putExtra("error msg", errormsg);
				intent.putExtra("ResultCode", resultcode);
				startNextActivity(intent);
			}else{
				Intent in = new Intent();
				in.putExtra("error msg", errormsg);
				in.putExtra("ResultCode", resultcode);
				setResult(resultcode,in);
				this.finish();
			}
		}
	
	}
	
	private void startNextActivity(Intent intent ) {
		// Resolves the intent first, so startActivity is never called for a class that does not
		// resolve; this activity finishes only when the launch happens.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0){
			startActivity(intent);
			this.finish();
		} else {
			Toast.makeText(mCtx, "Activity Not Found", Toast.LENGTH_SHORT).show();
		}
	}	
	
	private boolean doesExistInDomainsList(String url){
		// A URL with no host, such as a relative or mailto link, gives null here and counts as
		// outside the list.
		String host = Uri.parse(url).getHost();
		if(host == null){
			return false;
		}
		host = host.toLowerCase(Locale.US);
		for(String domainUrl : mDomainsList){
			String domain = domainUrl.toLowerCase(Locale.US);
			// The host must equal a listed domain or end with a dot followed by it: for domain
			// "a.b", "x.a.b" matches but "xa.b" does not.
			if(host.equals(domain) || host.endsWith("." + domain)){
				return true;
			}
		}
		return false;
	}
	
	private void hideProgressView(){
		// Only onFinish does anything, so the splash and progress bar are hidden about one second
		// after the call.
		new CountDownTimer(1000L, 500L) {

		     public void onTick(long millisUntilFinished) {
		     }

		     public void onFinish() {
		    	LoginActivity.this.mSplashScreen.setVisibility(View.GONE);
				LoginActivity.this.mProgressBar.setVisibility(View.GONE);
		     }
	  }.start();
	}
	
	
	private void doNativeLogin() {
		setContentView(GetIds.getResourseIdByName(pacName,
				"layout",
				"loginroc"));
		mAppTitle = (TextView) findViewById(GetIds.getResourseIdByName(pacName, "id", "apptitle"));
		// The title comes from the "app_title" extra; when it is absent or empty, the title view
		// is hidden.
		String title = getIntent().getStringExtra("app_title");
		if(!AuthUtils.isNullOrEmpty(title)){
			String CISCO_FONT_NAME = "CiscoSansExtraLight.otf";
			 Typeface face = Typeface.createFromAsset(mCtx.getAssets(), "fonts/" + CISCO_FONT_NAME);
			if(face != null)
			mAppTitle.setTypeface(face);
			mAppTitle.setText(title);
		}else{
			mAppTitle.setVisibility(View.GONE);
		}
		mSignIn = (Button) findViewById(GetIds.getResourseIdByName(pacName,
				"id", "btn_sign_in"));
		mForgotPassword = (TextView) findViewById(GetIds.getResourseIdByName(
				pacName, "id", "tv_forgot_password"));
		mRemberUser = (Switch) findViewById(GetIds.getResourseIdByName(pacName,
				"id", "switchremember"));
		mPassword = (EditText) findViewById(GetIds.getResourseIdByName(pacName,
				"id", "et_password"));
		mUserName = (EditText) findViewById(GetIds.getResourseIdByName(pacName,
				"id", "et_username"));

		// A non-empty remembered user name fills the field and turns the switch on, so the name
		// stays remembered on the next sign-in.
		String rememberUserName = AuthPreferences.getRememberUser(mCtx);
		mUserName.setText(rememberUserName);
		
		if (rememberUserName.length() > 0) {
			mRemberUser.setChecked(true);
			rememberFlag = true;
		} else {
			mRemberUser.setChecked(false);
			rememberFlag = false;
		}

		mRemberUser.setOnCheckedChangeListener(this);
		mForgotPassword.setOnClickListener(this);
		mSignIn.setOnClickListener(this);
		
		final Bundle bundle = getIntent().getExtras();
		// This handler is created on the main thread, so messages sent from the OAM worker thread
		// update the UI here.
		mHandler = new Handler(new Handler.Callback() {   
		public boolean handleMessage(Message msg) {   
					LoginActivity.this.hideProgress();
					if(msg.what == AuthConstants.RESPONSE_SUCCESS){
						// On success without a nextActivity extra, the progress is hidden and the
						// screen stays as it is.
						if(bundle != null && bundle.get("nextActivity") != null){
							LoginActivity.this.nextActivity = (Class<?>)bundle.get("nextActivity");
							Intent intent = new Intent(LoginActivity.this,LoginActivity.this.nextActivity);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							LoginActivity.this.startActivity(intent);
							LoginActivity.this.finish();
						}
					}else if(msg.what == AuthConstants.RESPONSE_FAILURE){
						Toast.makeText(mCtx, "Check User name and Passsword", Toast.LENGTH_SHORT).show();
					}
				   return true;  
		       }   
		}); 
	}
	
	private void doImplicitLogin() {
		// Unlike the code flow, this flow clears cookies only after it knows the network is
		// available.
		registerNetWorkListener();
		int layoutId = GetIds.getResourseIdByName(
				this.getPackageName(), "layout", "loginauth");
		setContentView(layoutId);
		mCtx = getApplicationContext();
		
		SharedPreferences pref =  AuthPreferences.getInstance(mCtx);
		boolean isLoggedOut = pref.getBoolean("ISLOGGEDOUT", false);
		if(isLoggedOut){
			AuthUtils.doLogOut(mCtx);
		}
		isStart = 0;
		expirationTime = 0;
		// tokens increments isStart on its first run, so any later messages are ignored.
		mHandler = new Handler(new Handler.Callback() { 
			
		@Override 
			public boolean handleMessage(Message msg) {  
				if(isStart == 0){
				 	tokens();
				}
				return true; 
			} 
		}); 
		
		int webId = GetIds.getResourseIdByName(this.getPackageName(), "id", "webViewLogin");
		int splashId = GetIds.getResourseIdByName(this.getPackageName(), "id",
				"splash");
		int progressId = GetIds.getResourseIdByName(this.getPackageName(), "id",
				"progressBar");

		mWebview = (WebView) findViewById(webId);
		mSplashScreen = (ImageView) findViewById(splashId);
		mProgressBar = (ProgressBar) findViewById(progressId);
		mSplashScreen.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mWebview.setVisibility(View.INVISIBLE);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setDomStorageEnabled(true);
		mWebview.setTag("firstTimeLoad");
		mDomainsList = new ArrayList<String>();
        mDomainsList.add("login.corp.example");
        mDomainsList.add("login-test.corp.example");
		
		
		mWebview.setWebViewClient(new WebViewClient() { 
			boolean isFirstTime = false;
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			public boolean shouldOverrideUrlLoading(WebView view, String url) { 
		    	// The redirect carries the token in its fragment; the web view is hidden but still
		    	// loads it, so onPageFinished can read the token.
		    	if(url.contains(AuthConstants.REDIRECT_URI)){
					mWebview.setBackgroundColor(Color.TRANSPARENT);
					mWebview.setVisibility(View.GONE);
					mWebview.setTag("overrideUrl");
		    	}else{
		    		if(!doesExistInDomainsList(url)){
		    			Uri uri = Uri.parse(url);
		    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			   			startActivity(intent);
			   			return true;
			   		}else{
			   			return false;
			   		}
		    	}
		    	return false; 	
			}
				
			public void onPageFinished(WebView view, String url) {
				CURRENT_REQ_CODE = -1;
				if(url.toLowerCase(Locale.US).contains("login")){
					mWebview.setBackgroundColor(Color.WHITE);
					hideProgressView();
				}else{
					mWebview.setBackgroundColor(Color.TRANSPARENT);
				}
				String cookies = CookieManager.getInstance().getCookie(url);   
				if(cookies != null && 
					(cookies.contains("authorization=loggedIn")   
					 || !cookies.contains("loggedoutcontinue"))){
					String cookie = ConnectionUtils.getCookieValueByName(cookies, "ObSSOCookie=");
					if(cookie != null && !cookie.equals("loggedoutcontinue")){
						
					}
					mObSSOCookie = cookie;
				}
				if(!isFirstTime){
					if(mWebview.getTag().toString().equalsIgnoreCase("firstTimeLoad")){
						mWebview.setVisibility(View.VISIBLE);
					}
					boolean isVal = url.trim().startsWith(AuthConstants.REDIRECT_URI);
					if(isVal){
						if(url.indexOf("access_token=") != -1){
							// Sets isFirstTime at once so the same redirect is not parsed again,
							// and sets the request code so the stored entry records the implicit
							// grant.
							mToken = extractAccessTokenFromUrl(url);
							isFirstTime = true;
							CURRENT_REQ_CODE = AuthConstants.REQUEST_LOGIN_IMPLICIT;
							// The token parameters come in the fragment; turn it into a query to parse them
						    Uri uri = Uri.parse(url.replace("#", "?"));
						    // For example, R#access_token=t&expires_in=3600 becomes
						    // R?access_token=t&expires_in=3600, which gives 3600.
						    expirationTime = Integer.parseInt(uri.getQueryParameter("expires_in"));
						    // Hands over to the handler, which calls tokens to persist the token
						    // and move on.
						    mHandler.sendEmptyMessage(0);
						}else if(url.indexOf("error=") != -1){
							view.setVisibility(View.INVISIBLE);
							LoginActivity.this.finish();
						}else{
							sendErrorMessage(AuthConstants.RESULT_HOST_NOT_REACHABLE, "HostNotReachable");
						}
					}
					// The cache is cleared after each handled page finish while the guard is down.
					view.clearCache(true);
				}
			}
		});
		
		if(!AuthUtils.isNetworkAvailable(mCtx)){
			sendErrorMessage(AuthConstants.RESULT_NO_NETWORK, "NoInterentConnection");
	    }else{
			CookieSyncManager.createInstance(getApplicationContext());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			url = ConnectionUtils.getAuthURLbyGrantType();
			checkConnectionStatus(ConnectionUtils.getAuthURLbyGrantType());
	    }
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The switch state is copied into rememberFlag, which setRememberUser later passes to the
		// preferences at sign-in.
		if (isChecked) {
			rememberFlag = true;
			buttonView.setPressed(true);
		} else {
			rememberFlag = false;
			buttonView.setPressed(false);
		}
		if (mRemberUser.isChecked()) {
			mRemberUser.setChecked(true);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == mForgotPassword) {
			showForgetPwdWindow();

		} else if (v == mSignIn) {
			// OAM native sign-in runs on a worker thread and reports through mHandler; the
			// password grant goes through AuthAsyncRequest callbacks.
			if(AuthConstants.AUTHENTICATION_TYPE.equalsIgnoreCase("oam")){
				doOAMLoginInThread();
			}else{
				doROCLogin();
			}
		} 
	}
	
	private void doOAMLoginInThread(){
		// The dialog is shown on the UI thread before the blocking network call starts on the
		// worker.
		showprogress();
			Runnable r = new Runnable() {
				   public void run()  {
					   doOAMNativeLogin();
				   }
			};
			Thread t = new Thread(r);
			t.start();
	}
	
	private void showForgetPwdWindow() {
		// Opens the reset URL in a browser and closes the login screen.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AuthConstants.AUTH_FORGOT_PASSWORD_URL));
		startActivity(browserIntent);
		this.finish();
	}
	
	private void showLoginError(String msg){
		hideProgress();
		// RESPONSE_FAILURE makes the native-form handler show the credentials toast on the main
		// thread.
		mHandler.sendEmptyMessage(AuthConstants.RESPONSE_FAILURE);
	}
	
	/**
	 * Runs on a worker thread, so every outcome is reported by a message to mHandler, not by
	 * touching views directly.
	 */
	private void doOAMNativeLogin(){
		String userName = mUserName.getText().toString().trim();
		String password = mPassword.getText().toString().trim();
		Validate.AuthStatusCode authCode = Validate.validateAuthInfo(userName,password);
        if(authCode != Validate.AuthStatusCode.USERNAME_PWD_VALID){
        	showLoginError(" Invaild Username or Password");
        }else{
			AuthConnection con = new AuthConnection(mCtx);
			AuthResponse response = con.getCookie(userName, password);
     	try{
     		// Success needs HTTP 200, a non-empty cookie and a stored database row; any exception,
     		// such as a null cookie, is also reported as failure.
     		if (response.responseCode == 200 && response.cookie.length() > 0) {
     			DataHelper db = new DataHelper(mCtx);
     			long rowID = db.setCookie(response.cookie);
     			db.close();
     			if(rowID > 0 ){
     				 // The user name is remembered only after the cookie has been stored.
     				 setRememberUser(userName);	
 					mHandler.sendEmptyMessage(AuthConstants.RESPONSE_SUCCESS);
 				} else {
 					mHandler.sendEmptyMessage(AuthConstants.RESPONSE_FAILURE);
 				}
 			} else {
 				mHandler.sendEmptyMessage(AuthConstants.RESPONSE_FAILURE);
 			}
     	}catch(Exception e){
     		mHandler.sendEmptyMessage(AuthConstants.RESPONSE_FAILURE);
     	}
        }
	}
	
	private void doROCLogin() {
		userName = mUserName.getText().toString().trim();
		String password = mPassword.getText().toString().trim();
		String userError = Validate.validateUserName(userName);
		String passwordError = Validate.validatePassword(password);
		// A non-empty string from the validators means invalid input; it is shown in red on the
		// field, and no request is sent.
		if (userError.length() > 0) {
			mUserName.setError(Html.fromHtml("<font color='red'>" + userError
					+ "</font>"));
			return;
		}
		if (passwordError.length() > 0) {
			mPassword.setError(Html.fromHtml("<font color='red'>"
					+ passwordError + "</font>"));
			return;
		}
		// Stored in the field as well, since onSuccess copies it into the saved entry.
		setRememberUser(userName);

		EntityCredentials credentials = new EntityCredentials();
		credentials.userName = userName;
		credentials.password = password;
		// onCreate sets this code only for the password grant, so the credentials are sent only in
		// that mode.
		if(CURRENT_REQ_CODE == AuthConstants.REQUEST_LOGIN_ROC){
			AuthAsyncRequest request = new AuthAsyncRequest(this,mCtx,AuthConstants.REQUEST_LOGIN_ROC,credentials);
			request.startResult();
		}
	}
	
	private EntityAuth getTokensUsingAuthCode(String authCode){
		// Set on the worker thread before the exchange, so onSuccess tags the saved entry with the
		// authorization grant.
		CURRENT_REQ_CODE = AuthConstants.REQUEST_LOGIN_AUTHORIZATION;
		AuthConnection conn = new AuthConnection(mCtx);
		return conn.loginAuthorization(authCode);
	}
	
	private void setRememberUser(String userName){
		AuthPreferences.setRememberUser(mCtx, userName,rememberFlag);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		hideProgress();
		// With single sign-on enabled, the activity finishes whenever it leaves the screen.
		if( AuthUtils.isSingleSignOnEnabled()){
				this.finish();
		}
	}
	
	@Override
	public void onStarted() {
		// The progress dialog is shown only for the password grant; the web flows use the splash
		// and progress bar.
		if(AuthConstants.GRANT_TYPE.equalsIgnoreCase("password")){
			showprogress();
		}
	}
	
	@Override
	public void onNetworkError(int errorType) { 
		toast(" No Network");
		hideProgress();
	}
	
	@Override
	public void onFailure(EntityAuth obj) {
		hideProgress();
		// A failed reachability check becomes an unreachable-host error; every other failure is
		// shown as a credential mismatch.
		if(CURRENT_REQ_CODE == AuthConstants.REQUEST_CONNECTION_STATUS){
			sendErrorMessage(AuthConstants.RESULT_HOST_NOT_REACHABLE, "HostNotReachable");
		}else{
			toast("Username & Password does not match");	
		}
	}
	
	@Override
	public void onServerError(EntityAuth obj) {
		hideProgress();
		toast("NoInterentConnection"); 
	}
	
	@Override
	public void onSuccess(EntityAuth authResponse) {   
		hideProgress();
		if(mCtx == null){
			mCtx = getApplicationContext();	
		}
		// A successful reachability check loads the saved URL and clears the code, so the next
		// result is read as a token response.
		if(CURRENT_REQ_CODE == AuthConstants.REQUEST_CONNECTION_STATUS){
			CURRENT_REQ_CODE = -1;
			mWebview.loadUrl(url);
			return;
		}
		if(authResponse.accessToken == null){
			sendErrorMessage(AuthConstants.RESULT_HOST_NOT_REACHABLE, "HostNotReachable");
			return;
		}
		// The cookie already saved in the database is read first, as a fallback when no SSO cookie
		// was captured in this session.
		DataHelper helper = new DataHelper(mCtx);
		EntityAuth entity = helper.getToken();
		String cookie = entity.cookie;
		helper.close();
		
		long result = -1;
		authResponse.username = userName;
		authResponse.granttype = CURRENT_REQ_CODE;
		
		
		// Only the browser-based and OAM grants carry a cookie, and it expires
		// COOKIE_EXPIRATIONTIME seconds from now.
		if(CURRENT_REQ_CODE == AuthConstants.REQUEST_LOGIN_AUTHORIZATION ||
				CURRENT_REQ_CODE == AuthConstants.REQUEST_LOGIN_IMPLICIT || 
				CURRENT_REQ_CODE == AuthConstants.REQUEST_LOGIN_OAM){
			
			if(mObSSOCookie == null || mObSSOCookie.length() == 0){
				mObSSOCookie = cookie;
			}
			authResponse.cookie = mObSSOCookie;
			authResponse.cookieExpiresIn =  (System.currentTimeMillis()/1000) + AuthConstants.COOKIE_EXPIRATIONTIME ;
		}
		helper = new DataHelper(mCtx);
		// Expiry in epoch seconds: at 1,000,000 s with expiresIn 3600, it is stored as 1,003,600.
		authResponse.expirationTime = (System.currentTimeMillis()/1000) + authResponse.expiresIn;
		result = helper.persistAuthDataIntoDB(authResponse);
		helper.close();
		// The user status check and routing happen only when a row was written; otherwise the
		// screen stays open.
		if (result > 0 ){
			checkUserSatus(authResponse.accessToken);
			showNext();
		} 
	}
	
	@Override
	public void onSessionExpired(EntityAuth obj) {
		hideProgress();
	}
	
	private void toast(String msg ){
		Toast.makeText(mCtx, msg, Toast.LENGTH_SHORT).show();
	}
	
	private void showNext() {	
		Bundle bundle = getIntent().getExtras();
		ComponentName compName = this.getCallingActivity();
		// A nextActivity extra takes precedence; without it, routing relies on a caller that
		// started this activity for a result.
		if(bundle != null && bundle.get("nextActivity") != null){
			nextActivity = (Class<?>)bundle.get("nextActivity");
		}
		if(compName == null  && nextActivity == null){
			Toast.makeText(mCtx, "Next Activity Not Found, Refer iWE documentation for implementation", Toast.LENGTH_SHORT).show();
		}else{
			// On fingerprint devices, a known next activity goes to FingerPrintActivity with the
			// class passed on; without one, the choice is offered in a dialog here.
			if(FingerPrintUtils.isDeviceSupportFingerPrint(mCtx)){
				if(nextActivity != null){
					Intent intent = new Intent(this,FingerPrintActivity.class);
					intent.putExtra("nextActivity", nextActivity);
					startNextActivity(intent);
				}else{
					showFingerPrintDialog();
				}
				
			}else{
				// Without fingerprint hardware, an already configured passcode is switched on
				// before moving on.
				boolean isPasscodeConfigured = PassCodeUtils.isPassCodeConfigured(mCtx);
				if(isPasscodeConfigured){
					PassCodeUtils.enablePasscode(mCtx, true,"Login");
				}
				showNextScreen(11);
			}
			
		}
	}  

	private void tokens(){
		// The gate is advanced before the empty check, so even an empty token closes it for this
		// flow.
		isStart++;
		if(!AuthUtils.isNullOrEmpty(mToken)){
			EntityAuth entity = new EntityAuth();
			entity.accessToken = mToken;
			// Both expiry fields are epoch seconds: now plus the lifetime from expires_in, and now
			// plus COOKIE_EXPIRATIONTIME for the cookie.
			entity.expirationTime =  (System.currentTimeMillis()/1000) + expirationTime ;
			entity.timeStamp = System.currentTimeMillis()/1000;
			entity.expiresIn = expirationTime;
			entity.granttype = CURRENT_REQ_CODE;
			entity.cookie = mObSSOCookie;
			entity.cookieExpiresIn =  (System.currentTimeMillis()/1000) + AuthConstants.COOKIE_EXPIRATIONTIME ;
			DataHelper db = new DataHelper(getApplicationContext());
			// The row id is not checked here, so routing goes ahead whatever the insert returns.
			db.persistAuthDataIntoDB(entity);
			db.close();
			showNext();
		}
	}
	
	private void storeCookieValuesforOAM(){
		// Guarded by the access token, but only the cookie, its expiry and the grant type are
		// saved.
		if(!AuthUtils.isNullOrEmpty(mToken)){
			EntityAuth entity = new EntityAuth();
			entity.granttype = CURRENT_REQ_CODE;
			entity.cookie = mObSSOCookie;
			entity.cookieExpiresIn =  (System.currentTimeMillis()/1000) + AuthConstants.COOKIE_EXPIRATIONTIME ;
			DataHelper db = new DataHelper(getApplicationContext());
			db.persistAuthDataIntoDB(entity);
			db.close();
			showNext();
		}
	}
	
	private void showprogress(){
		 // A new dialog is made on each call, and hideProgress dismisses only the latest one.
		 mProgressDialog  = new ProgressDialog(this);
		 mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		 mProgressDialog.setMessage("Please Wait...");
		 mProgressDialog.show();
	}
	
	private void hideProgress(){
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
	}
	
	@Override
	public void onBackPressed() {
		// With single sign-on the activity is finished here, and showHome still runs after it.
		if( AuthUtils.isSingleSignOnEnabled()){
			this.finish();
		}
		showHome();
	}
	
	private void showHome(){
		// Returns RESULT_CLOSE_ALL to any caller, then brings up the home screen in a new task.
		setResult(RESULT_CLOSE_ALL);
		this.finish();
	    Intent startMain = new Intent(Intent.ACTION_MAIN);
	    startMain.addCategory(Intent.CATEGORY_HOME);
	    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(startMain);
	}
	
	private void checkUserSatus(String token){
		// Sent without a listener, so its outcome does not come back to this activity.
		new AuthAsyncRequest(mCtx,AuthConstants.REQUEST_USER_STATUS,token).startResult();
	}
	
	private String extractAccessTokenFromUrl(String url) {
		String accessToken = "";
		// For example, R#access_token=abc&expires_in=60 splits into "R#" and "abc&expires_in=60",
		// which gives "abc"; a URL without the marker, or with it more than once, gives "".
		String[] params = url.split("access_token=");
		if (params.length == 2) {
			int end = params[1].indexOf("&");
			accessToken = end != -1 ? params[1].substring(0, end) : params[1];
		}
		return accessToken;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		this.finish();
	}

	@Override
	public void onNetConnected() {}

	@Override
	public void onNoNetWork() {
		// Later errors are then reported as no network by sendErrorMessage.
		isConnected = false;
	}
	
	@Override
	protected void onPause() {
		// The fingerprint dialog is dismissed whenever the activity pauses, as well as in
		// onDestroy.
		if(mDialogChek != null && mDialogChek.isShowing()){
			mDialogChek.dismiss();
		}
		super.onPause();
	}
	
	@SuppressLint("InlinedApi")
	private void showFingerPrintDialog(){
		// A full-screen dialog that cannot be cancelled, so the only way out is the OK button.
		mDialogChek = new Dialog(this, android.R.style.Theme_Material_Light_Dialog); 
		mDialogChek.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialogChek.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	
		int layoutDlg = GetIds.getResourseIdByName(this.getPackageName(), "layout", "fingerprintscreen");
		View v = getLayoutInflater().inflate(layoutDlg, null);
		
		final CheckBox cb = (CheckBox) v.findViewById(GetIds.getResourseIdByName(pacName, "id", "id_switch_fp"));
		Button btnOk = (Button) v.findViewById(GetIds.getResourseIdByName(pacName, "id", "id_btn_ok"));
		btnOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				boolean isFpEnabled = cb.isChecked();
				// Choosing fingerprint turns the passcode off; declining turns it on, clears the
				// first-time multi-user flag, and turns it on again if one is configured.
				if(isFpEnabled){
						PassCodeUtils.enablePasscode(mCtx, false,"Login");
				}else{
						PassCodeUtils.enablePasscode(mCtx, true,"Login1");
						PassCodeUtils.setFirstTimeMultiUserFlag(mCtx, false);
						boolean isPasscodeConfigured = PassCodeUtils.isPassCodeConfigured(mCtx);
						if(isPasscodeConfigured){
							PassCodeUtils.enablePasscode(mCtx, true,"Login2");
						}
				}
				// The choice is saved under the "fp" key before moving on.
				AuthPreferences.saveKeyInfo(mCtx, "fp", isFpEnabled);
				showNextScreen(22);
				
			}
		});
		mDialogChek.setContentView(v);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// The current window attributes are copied first, so only the width and height change to
		// fill the screen.
		lp.copyFrom(mDialogChek.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		mDialogChek.getWindow().setAttributes(lp);
		mDialogChek.setCancelable(false);
		mDialogChek.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mDialogChek != null && mDialogChek.isShowing()){
			mDialogChek.dismiss();
		}
	}
	
	private void showNextScreen(final int requestCode) {
	// A known next activity is started, and this one finishes; otherwise RESULT_OK goes back to
	// the caller, which decides what comes next.
	if(nextActivity != null){
		Intent intent = new Intent(this,nextActivity);
		startNextActivity(intent);
	}else{
		Intent in = new Intent();
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		setResult(Activity.RESULT_OK,in);
		this.finish();
	}
	
	}
	
 
}
