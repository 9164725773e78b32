/*
 * Callbacks for an authentication request: a start, a network error code, or an EntityAuth for
 * failure, success, expired session or server error.
 */
package com.cisco.dft.oauth.listeners;

import com.cisco.dft.oauth.entities.EntityAuth;

public interface AuthResponseListener {
    public void onStarted();

    public void onNetworkError(int errorCode);

    public void onFailure(EntityAuth entityAuth);

    public void onSuccess(EntityAuth entityAuth);

    public void onSessionExpired(EntityAuth entityAuth);

    public void onServerError(EntityAuth entityAuth);
}
