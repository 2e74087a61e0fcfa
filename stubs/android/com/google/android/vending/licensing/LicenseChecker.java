// Stand-in for the Play licensing library's LicenseChecker: asks the licence server whether this
// install is licensed. There is no licence server here, so the stand-in ALWAYS refuses: every
// checkAccess answers dontAllow (posted on the main looper, as the real check answers later, not
// inside the call). It never allows; no key is made or checked.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    // Reason given with every refusal.
    private static final int NOT_LICENSED = 0x0123;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * @param context the caller's context
     * @param policy the policy of the answers
     * @param encodedPublicKey the app's public key (not used: no answer is signed here)
     */
    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    /**
     * Checks the licence. The callback gets dontAllow on the main looper.
     */
    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }

    /**
     * The caller is going away: answers not yet given are dropped.
     */
    public synchronized void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
