/*
 * Stand-in for the licence library's callback, which the app implements to hear the outcome of a licence check.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

    /**
     * Has no constants, unlike the library's enum.
     */
    enum ApplicationErrorCode {
    }

    void allow();

    void dontAllow();

    void verify(int responseCode, String signedData, String signature);

    void applicationError(ApplicationErrorCode errorCode);

    void retryAccess();

    void networkError();
}
