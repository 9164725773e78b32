/*
 * Runs one auth network call on an AsyncTask and reports the outcome to an AuthResponseListener.
 * The call is chosen by REQ_ID: credential login, client authorization, user-status refresh, or a
 * reachability check of a URL. Each constructor fills only the fields its request needs.
 * startResult checks the network and then runs GetResult: doInBackground dispatches on REQ_ID, and
 * onPostExecute maps the entity's responseId to one listener callback. The user-status request
 * stores its result in the DataHelper database and calls the listener back only through onStarted.
 */
package com.cisco.dft.oauth.asyncrequests;

import android.content.Context;
import android.os.AsyncTask;

import com.cisco.dft.oauth.connections.AuthConnection;
import com.cisco.dft.oauth.database.DataHelper;
import com.cisco.dft.oauth.entities.EntityAuth;
import com.cisco.dft.oauth.entities.EntityCredentials;
import com.cisco.dft.oauth.entities.EntityDataResponse;
import com.cisco.dft.oauth.entities.EntityUserStatusResponse;
import com.cisco.dft.oauth.listeners.AuthResponseListener;
import com.cisco.dft.oauth.utils.AuthConstants;
import com.cisco.dft.oauth.utils.AuthUtils;
import com.cisco.dft.oauth.utils.ResponseParser;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class AuthAsyncRequest {
	private AuthResponseListener listener;
	private Context mCtx;
	private int REQ_ID = -1;
	private EntityCredentials credentials;
	private String mToken = "";
	String url = "";

	/**
	 * Use this constructor for REQUEST_LOGIN_ROC; CheckLoginRoc reads the user name and password
	 * from these credentials.
	 */
	public AuthAsyncRequest(AuthResponseListener listener, Context ctx, int reqId, EntityCredentials credentials) {
		this.listener = listener;
		this.mCtx = ctx;
		this.REQ_ID = reqId;
		this.credentials = credentials;
	}

	public AuthAsyncRequest(AuthResponseListener listener, Context ctx, int reqId) {
		this.listener = listener;
		this.mCtx = ctx;
		this.REQ_ID = reqId;
	}

	private EntityAuth CheckLoginRoc() {
		AuthConnection conn = new AuthConnection(mCtx);
		return conn.loginRoc(credentials.userName,credentials.password);
	}

	private EntityAuth CheckClientAuthorization() {
		AuthConnection conn = new AuthConnection(mCtx);
		return conn.clientAuthorization();
	}

	/**
	 * Use this constructor for REQUEST_USER_STATUS. The listener is null, and this path tolerates
	 * that: onPreExecute checks for null, and onPostExecute returns before any callback for this
	 * id.
	 */
	public AuthAsyncRequest(Context ctx, int reqId, String token) {
		listener = null;
		this.mCtx = ctx;
		this.REQ_ID = reqId;
		this.mToken = token;
	}

	/**
	 * Use this constructor for REQUEST_CONNECTION_STATUS; checkConnectionStatus opens this URL.
	 */
	public AuthAsyncRequest(AuthResponseListener listener, Context ctx, int reqId, String url) {
		this.listener = listener;
		this.mCtx = ctx;
		this.REQ_ID = reqId;
		this.url = url;
	}

	private class GetResult extends AsyncTask<Integer, Void, EntityAuth> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (listener != null) {
				AuthAsyncRequest.this.listener.onStarted();
			}
		}

		@Override
		protected EntityAuth doInBackground(Integer... params) {
			// For the user-status id or an unmatched REQ_ID, this fresh entity is returned
			// unchanged.
			EntityAuth res = new EntityAuth();
			
			if (REQ_ID == AuthConstants.REQUEST_LOGIN_ROC) {
				res = CheckLoginRoc();
			} else if (REQ_ID == AuthConstants.REQUEST_CLIENT_CREDENTIALS) {
				res = CheckClientAuthorization();
			} else if (REQ_ID == AuthConstants.REQUEST_USER_STATUS) {
				storeUserStatusValues();
			} else if (REQ_ID == AuthConstants.REQUEST_CONNECTION_STATUS) {
				res = checkConnectionStatus();
			}

			return res;
		}

		@Override
		protected void onPostExecute(EntityAuth result) {
			super.onPostExecute(result);
			
			// user status checks report nothing back to the listener
			if (REQ_ID == AuthConstants.REQUEST_USER_STATUS) {
				return;
			} else {
				// Any responseId other than success, session expired or server error goes to
				// onFailure. That includes the RESPONSE_FAILURE and RESPONSE_UNKNOWN_ERROR values
				// set by checkConnectionStatus.
				if (result.responseId == AuthConstants.RESPONSE_SUCCESS) {
					listener.onSuccess(result);
				} else if (result.responseId == AuthConstants.RESPONSE_SESSION_EXPIRED) {
					listener.onSessionExpired(result);
				} else if (result.responseId == AuthConstants.RESPONSE_SERVER_ERROR) {
					listener.onServerError(result);
				} else {
					listener.onFailure(result);
				}
			}
		}
	}

	/**
	 * Runs on the background thread. It loads the stored token entity, updates it from the
	 * user-status response, and writes it back before closing the helper.
	 */
	private void storeUserStatusValues() {
		AuthConnection conn = new AuthConnection(mCtx);
		EntityDataResponse resData = conn.getUserStatus(
				AuthConstants.USER_STAUS_CHECK_URL, "GET", mToken);
		DataHelper helper = new DataHelper(mCtx);
		EntityAuth authEntity = helper.getToken();

		if (resData.responseId == AuthConstants.RESPONSE_SUCCESS) {
			EntityUserStatusResponse ent = ResponseParser
					.parseUserStatusCheckResponse(resData.responseData);
			
			authEntity.accesslevel = ent.getAccLevel();
			authEntity.passwordLastReset = ent.getPwdLastSet();
			// The timestamp is in whole seconds: for example, 1234567 ms / 1000L gives 1234.
			authEntity.lastUserStatusValidationTime = (System.currentTimeMillis() / 1000L);

		} else {
			// On a failed status call only the validation time moves forward, and the stored
			// access level and password-reset values are kept.
			authEntity.lastUserStatusValidationTime = (System.currentTimeMillis() / 1000L);

		}

		helper.persistAuthDataIntoDB(authEntity);
		helper.close();
	}

	public void startResult() {
		// Without a network no task runs. A listener gets onNetworkError(1), and the token
		// constructor's request just does nothing.
		if (AuthUtils.isNetworkAvailable(mCtx)) {
			new GetResult().execute();
		} else if (listener != null) {
			listener.onNetworkError(1);

		}
	}

	private EntityAuth checkConnectionStatus() {
		EntityAuth auth = new EntityAuth();
		try {
			// An empty or malformed URL throws here, and a non-HTTPS URL fails the cast. The catch
			// below turns both into RESPONSE_UNKNOWN_ERROR with the exception text.
			URL endpoint = new URL(url);

			HttpsURLConnection urlConn = (HttpsURLConnection) endpoint
					.openConnection();
			urlConn.connect();
			int code = urlConn.getResponseCode();

			// Only status 200 counts as success; for example, 204 or 301 gives RESPONSE_FAILURE.
			if (code == 200) {
				auth.responseId = AuthConstants.RESPONSE_SUCCESS;
			} else {
				auth.responseId = AuthConstants.RESPONSE_FAILURE;
			}
			urlConn.disconnect();
		} catch (Exception e) {
			auth.responseId = AuthConstants.RESPONSE_UNKNOWN_ERROR;
			auth.error = e.toString();
		}
		return auth;
	}

}
