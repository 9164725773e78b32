/*
 * Holds an authentication call's result: response code, AuthStatus, token and cookie.
 */
package com.cisco.dft.oauth.entities;

import com.cisco.dft.oauth.connections.ConnectionUtils;

public class AuthResponse {
    public int responseCode;
    public ConnectionUtils.AuthStatus authStatus;
    public  String token;
    public String cookie;
}
