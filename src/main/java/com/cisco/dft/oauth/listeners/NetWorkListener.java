/*
 * Callbacks reporting whether a network connection is present or missing.
 */
package com.cisco.dft.oauth.listeners;

public interface NetWorkListener {
    void onNetConnected();
    void onNoNetWork();
}
