/*
 * Decides license access from the last server response and a retry counter kept in the "bootPrefs"
 * shared preferences, so the count survives restarts. Each processServerResponse call reads the
 * stored count, writes an incremented value for RETRY or zero otherwise, and records the response.
 * allowAccess then judges from those fields. Before any response it allows access, because the
 * last response starts as RETRY with a count of 0.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Policy that allows access for a licensed response, and for a limited number
 * of consecutive retry responses counted in shared preferences.
 */
public class CustomPolicy implements Policy {

    /**
     * The last reply from the server.
     */
    private LicenseResponse mLastResponse = Policy.LicenseResponse.RETRY;
    private int mRetryCount;
    private static final String PREFS_NAME  = "bootPrefs";
    private static final String PREF_RETRY_COUNT	= "RetryCount";
    private static final int 	DEFAULT_RETRY_COUNT	= 0;
    private static final int 	NUM_MAX_RETRIES	= 10;
    private SharedPreferences		mPreferences;

    public CustomPolicy(Context context) {
    	mPreferences = context.getSharedPreferences(PREFS_NAME,  0);
    }

    @Override
    public void processServerResponse(LicenseResponse response, ResponseData extData) {
    	// mRetryCount holds the count from before this response, and only the preference gets the
    	// new value. With a stored 9, a RETRY writes 10 yet allowAccess still sees 9 and allows
    	// access. With a stored 10, it writes 11, sees 10 and denies access.
    	mRetryCount = mPreferences.getInt(PREF_RETRY_COUNT, DEFAULT_RETRY_COUNT);
    	if (response == LicenseResponse.RETRY) {
    		setRetryCount(mRetryCount+1);
    	} else {
    		setRetryCount(0);
    	}

    	mLastResponse = response;
    }

    private void setRetryCount(int count) {
    	SharedPreferences.Editor editor = mPreferences.edit();
    	editor.putInt(PREF_RETRY_COUNT, count);
    	// commit writes synchronously, so the count is stored before the next response is
    	// processed.
    	editor.commit();
    }
    /**
     * {@inheritDoc} This implementation allows access if either:
     * <ol><li>the server returned a valid license</li>
     *     <li>the server asked to retry and fewer than the maximum number of
     *         retries have been counted so far.</li></ol>
     */
    @Override
    public boolean allowAccess() {
        if (mLastResponse == Policy.LicenseResponse.LICENSED) {
            return true;
        } else {
            if (mLastResponse == Policy.LicenseResponse.RETRY) {
            	if (mRetryCount < NUM_MAX_RETRIES) {
            		return true;
            	}
            }
            return false;
        }
    }
}
