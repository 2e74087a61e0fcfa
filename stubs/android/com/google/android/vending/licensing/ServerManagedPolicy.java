// Stand-in for the Play licensing library's ServerManagedPolicy: the policy that would keep the
// licence server's answers. The stand-in server always refuses and nothing is kept, so it only takes
// the constructor's arguments.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    /**
     * @param context the caller's context
     * @param obfuscator obfuscator of the kept answers
     */
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
