// Stand-in for the Play licensing library's AESObfuscator: the obfuscator a policy keeps its cached
// answers with. The stand-in caches nothing, so it only takes the constructor's arguments.
package com.google.android.vending.licensing;

public class AESObfuscator {

    /**
     * @param salt bytes mixed into the obfuscation
     * @param applicationId package name of the app
     * @param deviceId id of the device (may be null)
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
