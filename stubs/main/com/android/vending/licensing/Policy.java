/*
 * Stand-in for the licence library's Policy (the library that talks to the store's licence server is not
 * available here): it turns the server's answer into the decision whether the app may run.
 */
package com.android.vending.licensing;

public interface Policy {

    enum LicenseResponse {
        LICENSED, NOT_LICENSED, RETRY
    }

    void processServerResponse(LicenseResponse response, ResponseData rawData);

    boolean allowAccess();
}
