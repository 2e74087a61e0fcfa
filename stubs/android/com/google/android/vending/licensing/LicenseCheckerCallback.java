// Stand-in for the Play licensing library's LicenseCheckerCallback: the answer of a licence check,
// given to LicenseChecker.checkAccess. Only the three answers the app implements.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    /** The app is licensed. The stand-in checker never gives this answer. */
    void allow(int reason);

    /** The app is not licensed. The stand-in checker always gives this answer. */
    void dontAllow(int reason);

    /** The check could not be made because of a mistake in the caller. */
    void applicationError(int errorCode);
}
